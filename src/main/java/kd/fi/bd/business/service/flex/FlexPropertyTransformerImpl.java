package kd.fi.bd.business.service.flex;

import kd.fi.bd.interfaces.service.flex.IFlexPropertyTransformer;

/**
 * The registered implementation of IFlexPropertyTransformer.
 */
public class FlexPropertyTransformerImpl implements IFlexPropertyTransformer {
}

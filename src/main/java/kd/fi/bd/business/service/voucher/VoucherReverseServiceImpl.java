package kd.fi.bd.business.service.voucher;

import kd.fi.bd.interfaces.service.voucher.IVoucherReverseService;

/**
 * The registered implementation of IVoucherReverseService.
 */
public class VoucherReverseServiceImpl implements IVoucherReverseService {
}

/*
 * Field edit control of business (mechanism) vouchers: which gl_voucher fields are outside
 * control, which are always locked, which may be controlled; the locks for a voucher's edit
 * configuration; what a changed voucher has dirty; whether an operation skips control; and the
 * per-voucher edit configuration built from the business voucher rules.
 */
package kd.fi.bd.interfaces.service.voucher;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.bd.business.vo.MechanismVDirtyProperties;
import kd.fi.bd.business.vo.MechanismVUnmodifiableConfig;
import kd.fi.bd.business.vo.VoucherEditConfigDTO;
import kd.fi.bd.business.vo.VoucherParamDTO;

public interface IMechanismVFieldControlService {

    Set<String> getUncontrolledFields();

    Set<String> getForceUnmodifiableFields();

    Set<String> getAllModifiableFields();

    List<IDataEntityProperty> getAllModifiableProperties();

    MechanismVUnmodifiableConfig getMechanismVUnmodifiableConfig(VoucherEditConfigDTO modifiableConfig);

    MechanismVDirtyProperties getDirtyProperties(DynamicObject voucher);

    boolean isIgnoreControlInOperation(OperateOption option);

    List<VoucherParamDTO> buildControlParams(Collection<DynamicObject> vouchers);

    Map<Long, VoucherEditConfigDTO> getFieldControlConfig(List<VoucherParamDTO> voucherDTOList);
}

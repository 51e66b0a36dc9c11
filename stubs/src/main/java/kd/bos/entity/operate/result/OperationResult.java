// Stand-in for the platform's operation result: success flag, saved/deleted primary keys and error messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errorMessages = new ArrayList<>();
    private int billCount;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    // Error texts of the operation (one per refused object).
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void addErrorMessage(String text) {
        errorMessages.add(text);
        success = false;
        if (message == null) {
            message = text;
        }
    }

    public void mergeOperateResult(OperationResult other) {
        if (other == null) {
            return;
        }
        successPkIds.addAll(other.successPkIds);
        errorMessages.addAll(other.errorMessages);
        billCount += other.billCount;
        if (message == null) {
            message = other.message;
        }
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", successPkIds=" + successPkIds + ", errors=" + errorMessages + "}";
    }
}

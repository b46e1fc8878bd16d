/*
 * An immutable pair of a failure flag, true when the check found a problem, and the message to
 * show.
 */
package kd.pmgt.pmct.business.model;

/**
 * 合同关联单据的校验结果：是否有误及提示信息
 */
public class ContractValidateResult {
    private final boolean error;
    private final String msg;

    public ContractValidateResult(boolean error, String msg) {
        this.error = error;
        this.msg = msg;
    }

    public boolean error() {
        return error;
    }

    public String getMsg() {
        return msg;
    }
}

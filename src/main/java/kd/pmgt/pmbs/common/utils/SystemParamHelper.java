/*
 * Reads one parameter value stored for an application and organisation.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统参数：按应用（app）和组织（org）保存的参数值（pmbs_systemparam：paramkey、paramvalue）
 */
public final class SystemParamHelper {

    private SystemParamHelper() {
    }

    /**
     * 组织在该应用下的参数值，未设置时为 null
     */
    public static Object getSystemParameter(String paramKey, String appId, Long orgId) {
        // App and org are joined in one filter and paramkey is a second; all must match, so the
        // value belongs to that exact key, app and org.
        DynamicObject param = BusinessDataServiceHelper.loadSingle("pmbs_systemparam", "paramvalue",
                new QFilter[] {new QFilter("app", "=", appId).and(new QFilter("org", "=", orgId)),
                    new QFilter("paramkey", "=", paramKey)});
        // A missing record yields null rather than a default, so callers must handle it.
        return param == null ? null : param.get("paramvalue");
    }
}

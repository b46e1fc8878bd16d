/*
 * Stand-in for the host platform's service dispatch: only the invoice cloud's FpzsService is
 * reachable, through its small replacement in host.InvoiceCloud.
 */
package kd.bos.servicehelper;

import host.InvoiceCloud;
import kd.bos.exception.KDException;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        if ("imc".equals(cloudId) && "rim".equals(appId) && "FpzsService".equals(serviceName)) {
            return InvoiceCloud.invoke(methodName, args);
        }
        throw new KDException("no such service: " + cloudId + "/" + appId + "/" + serviceName);
    }
}

/*
 * Resolves a service by calling the interface's public static no-argument getInstance method
 * through reflection and casting the result to the requested type.
 */
package kd.hr.hspm.business;

/**
 * 人事档案服务的取得：服务接口以其静态方法 getInstance 给出实现
 */
public class ServiceFactory {

    /**
     * @param type 服务接口
     */
    public static <T> T getService(Class<T> type) {
        try {
            return type.cast(type.getMethod("getInstance").invoke(null));
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as a type without a public getInstance, becomes an
            // IllegalArgumentException that carries the cause.
            throw new IllegalArgumentException("no service " + type.getName(), e);
        }
    }
}

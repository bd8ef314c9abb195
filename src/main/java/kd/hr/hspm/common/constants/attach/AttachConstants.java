package kd.hr.hspm.common.constants.attach;

/**
 * 附件相关常量
 */
public interface AttachConstants {
}

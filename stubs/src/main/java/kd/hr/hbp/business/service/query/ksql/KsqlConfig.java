/* Stand-in of the host platform, for running the module here. */
package kd.hr.hbp.business.service.query.ksql;

/** Settings of a KSQL list query; the stand-in's store query needs none. */
public class KsqlConfig {
}

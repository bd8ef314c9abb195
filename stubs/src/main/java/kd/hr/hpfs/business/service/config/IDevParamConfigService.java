/* Stand-in of the host platform, for running the module here. */
package kd.hr.hpfs.business.service.config;

import host.Host;

/** Developer parameters, by business key: the run file's "parameters". */
public interface IDevParamConfigService {
    static IDevParamConfigService getInstance() {
        return key -> Host.current().parameters().getString(key);
    }

    String queryBusinessValueByBusinessKey(String businessKey);
}

/*
 * Contract for generating code from service descriptions and a repository URL.
 */
package pro.drarinia.axenapi.web.generate;

import java.util.List;

import pro.drarinia.axenapi.web.model.ServiceInfo;

public interface CodeGenerator {
    public void generateCode(List<ServiceInfo> services, String repositoryUrl);
}

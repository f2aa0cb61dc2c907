/*
 * Runs setup builds through the Python "service_fixture" entry with the given configuration.
 */
package org.lanvania.wwhd;

import java.io.File;

public final class SyntheticSetupService extends SetupService{
    @Override
    protected void executeBuild(File configuration)throws Exception{
        executePythonBuild("service_fixture",configuration);
    }
}

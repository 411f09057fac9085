package com.sshtools.virtualsshd.installer;

import com.izforge.izpack.Pack;
import com.izforge.izpack.PackFile;
import com.izforge.izpack.event.InstallerListener;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProgressHandler;

import java.io.File;

/**
 * An InstallerListener that does nothing at each step; subclasses override the steps they need.
 */
public abstract class InstallerListenerAdapter implements InstallerListener {

    public void afterInstallerInitialization(AutomatedInstallData idata) throws Exception {
    }

    public void beforePacks(AutomatedInstallData idata, Integer npacks, AbstractUIProgressHandler handler)
            throws Exception {
    }

    public void beforePack(Pack pack, Integer i, AbstractUIProgressHandler handler) throws Exception {
    }

    public boolean isFileListener() {
        return false;
    }

    public void beforeDir(File dir, PackFile pf) throws Exception {
    }

    public void afterDir(File dir, PackFile pf) throws Exception {
    }

    public void beforeFile(File file, PackFile pf) throws Exception {
    }

    public void afterFile(File file, PackFile pf) throws Exception {
    }

    public void afterPack(Pack pack, Integer i, AbstractUIProgressHandler handler) throws Exception {
    }

    public void afterPacks(AutomatedInstallData idata, AbstractUIProgressHandler handler) throws Exception {
    }
}

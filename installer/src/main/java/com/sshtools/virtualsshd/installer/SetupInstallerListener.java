/*
 * Prepares an IzPack install directory: before packs are copied it creates tmp and logs folders
 * under the install path, and afterwards it reads etc/wrapper.conf fully into memory, then writes
 * it back with the wrapper.java.command entry pointing at the installer's own JVM.
 */
package com.sshtools.virtualsshd.installer;

import com.izforge.izpack.event.InstallerListener;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProgressHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class SetupInstallerListener extends InstallerListenerAdapter implements InstallerListener {

    public void beforePacks(AutomatedInstallData idata, Integer npacks, AbstractUIProgressHandler handler)
            throws Exception {
        new File(idata.getInstallPath(), "tmp").mkdirs();
        new File(idata.getInstallPath(), "logs").mkdirs();
    }

    public void afterPacks(AutomatedInstallData idata, AbstractUIProgressHandler handler) throws Exception {

        /* Fix the java location in wrapper.conf */

        File confDir = new File(idata.getInstallPath(), "etc");
        File confFile = new File(confDir, "wrapper.conf");
        // A missing wrapper.conf throws here and fails afterPacks.
        BufferedReader reader = new BufferedReader(new FileReader(confFile));
        List<String> file = new ArrayList<String>();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line is trimmed, so surrounding whitespace is lost across the whole file
                // on rewrite.
                line = line.trim();
                if (line.startsWith("wrapper.java.command=")) {
                    // Each matching line is replaced; backslashes become slashes, so a java.home
                    // of C:\Java\jre gives C:/Java/jre/bin/java.
                    file.add("wrapper.java.command=" + System.getProperty("java.home").replace("\\", "/") + "/bin/java");
                } else {
                    file.add(line);
                }
            }
        } finally {
            reader.close();
        }
        // This truncates the file, so it happens only after the reader is closed and all lines are
        // buffered.
        PrintWriter writer = new PrintWriter(confFile);
        try {
            for (String lineOut : file) {
                writer.println(lineOut);
            }
        } finally {
            writer.close();
        }
    }

}

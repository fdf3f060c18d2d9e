// Stand-in for the crash reporter (com.qiniu.droid.qcrash): it keeps its configs and reports nothing.
package com.qiniu.droid.qcrash;

import java.util.ArrayList;
import java.util.List;

/** What crashes of one package are reported with. */
public class Config {
    private String packageName;
    private String version;
    private String reportUrl;
    private final List<String> soNames = new ArrayList<>();

    public Config setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public Config setVersion(String version) {
        this.version = version;
        return this;
    }

    public Config setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
        return this;
    }

    public Config addSoNames(List<String> names) {
        soNames.addAll(names);
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getSoNames() {
        return soNames;
    }

    @Override
    public String toString() {
        return packageName + " " + version + " " + soNames + " -> " + reportUrl;
    }
}

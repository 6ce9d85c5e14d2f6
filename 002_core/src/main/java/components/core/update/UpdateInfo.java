package components.core.update;

/**
 * A checked, unpacked update package ready to be applied
 */
public class UpdateInfo {

    public String updatePath;
    public String updateVersion;
    public String updateBuild;
    public String updateType;
}

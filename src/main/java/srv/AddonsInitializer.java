/*
 * Registers a freshly built AddonConfigList, in its toString form, as the default value of the
 * add-on configuration key.
 */
package srv;

import com.inet.helpdesk.config.AddonConfigList;
import com.inet.helpdesk.config.HDConfigKeys;

public class AddonsInitializer {

    public void initializeAddons() {
        HDConfigKeys.ADDON_CONFIGS.setDefault(getDefaultAddonConfig().toString());
    }

    /**
     * Public and non-final, so a subclass can supply a different default list.
     */
    public AddonConfigList getDefaultAddonConfig() {
        return new AddonConfigList();
    }

}

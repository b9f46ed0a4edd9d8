/*
 * The host's part, which Robolectric (standing in for Android) leaves to the test: installs the
 * Hall stand-in in the package manager as the package answering seldanix.service.Link_service,
 * with its version code, and has bindService hand out its binder.
 */
package com.seldanix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public class Host {
    public static HallService installHall(Application app, String lib_info_json) throws Exception {
        HallService hall = Robolectric.setupService(HallService.class);
        hall.setLibrary(lib_info_json);
        ComponentName name = new ComponentName(HallService.PACKAGE, HallService.class.getName());
        PackageInfo package_info = new PackageInfo();
        package_info.packageName = HallService.PACKAGE;
        package_info.setLongVersionCode(100);
        package_info.applicationInfo = new ApplicationInfo();
        package_info.applicationInfo.packageName = HallService.PACKAGE;
        ServiceInfo service_info = new ServiceInfo();
        service_info.packageName = HallService.PACKAGE;
        service_info.name = name.getClassName();
        service_info.applicationInfo = package_info.applicationInfo;
        ShadowPackageManager package_manager = shadowOf(app.getPackageManager());
        package_manager.installPackage(package_info);
        package_manager.addOrUpdateService(service_info);
        package_manager.addIntentFilterForService(name, new IntentFilter("seldanix.service.Link_service"));
        shadowOf(app).setComponentNameAndServiceForBindService(name, hall.onBind(null));
        return hall;
    }
}

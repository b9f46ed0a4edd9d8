/*
 * Finds the package with the highest version code among those that offer a service for the
 * seldanix.service.Link_service action.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class SeldaNixPackageInfo {
    /**
     * The installed package with the highest version code whose service answers
     * seldanix.service.Link_service, or null when there is none.
     */
    public static ApplicationInfo getValidSeldaNixHall(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo best = null;
        // Starting at -1 lets a package with version code 0 still be chosen.
        long best_vercode = -1;
        for (ResolveInfo info : pm.queryIntentServices(new Intent("seldanix.service.Link_service"), 0)) {
            try {
                long vercode = pm.getPackageInfo(info.serviceInfo.packageName, 0).getLongVersionCode();
                // The strict comparison keeps the first package found on a tie, so version codes
                // 2, 5, 5 pick the first package with 5.
                if (vercode > best_vercode) {
                    best_vercode = vercode;
                    best = info.serviceInfo.applicationInfo;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled meanwhile
            }
        }
        return best;
    }
}

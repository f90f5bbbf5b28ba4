package io.dcloud.application;

import android.app.Application;

/**
 * Stand-in for the application class of DCloud's uni-app runtime (a host that no registry
 * serves): a plain Application, so that coach.elrozo.cn.MyApplication can extend it.
 */
public class DCloudApplication extends Application {
}

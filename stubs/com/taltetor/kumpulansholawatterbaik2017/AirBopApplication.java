package com.taltetor.kumpulansholawatterbaik2017;

import android.app.Application;

/**
 * Stand-in for the AirBop push-service SDK's application base class, which can't be had: a plain
 * Application that registers for no push messages.
 */
public class AirBopApplication extends Application {
}

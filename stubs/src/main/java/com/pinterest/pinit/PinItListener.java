package com.pinterest.pinit;

/**
 * Stand-in for the Pinterest PinIt SDK's listener, which is not served: told when a pin starts, ends and
 * fails. Every callback does nothing unless overridden.
 */
public abstract class PinItListener {

    public void onStart() {
    }

    public void onComplete(boolean completed) {
    }

    public void onException(Exception e) {
    }
}

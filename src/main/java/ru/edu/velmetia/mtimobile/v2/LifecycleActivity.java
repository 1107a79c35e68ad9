/*
 * Makes an AppCompatActivity a lifecycle owner through its own LifecycleRegistry, so LiveData
 * observers can bind to it.
 */
package ru.edu.velmetia.mtimobile.v2;

import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.LifecycleRegistryOwner;
import android.support.v7.app.AppCompatActivity;

public class LifecycleActivity extends AppCompatActivity implements LifecycleRegistryOwner {

    LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public LifecycleRegistry getLifecycle() {
        return lifecycleRegistry;
    }
}

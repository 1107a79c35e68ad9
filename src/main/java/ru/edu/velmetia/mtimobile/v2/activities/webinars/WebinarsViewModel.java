/*
 * Empty ViewModel for the webinars screen, holding no state.
 */
package ru.edu.velmetia.mtimobile.v2.activities.webinars;

import android.arch.lifecycle.ViewModel;

public class WebinarsViewModel extends ViewModel {
}

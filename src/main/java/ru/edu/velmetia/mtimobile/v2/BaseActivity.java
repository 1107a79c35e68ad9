package ru.edu.velmetia.mtimobile.v2;

import android.support.v7.app.AppCompatActivity;

/**
 * Базовая активити для всех Экранов
 */
public class BaseActivity extends AppCompatActivity {
}

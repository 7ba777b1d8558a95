/*
 * Empty abstract AppCompatActivity subclass that adds no members or behaviour.
 */
package com.miberen.mapapp;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}

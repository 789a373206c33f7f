/*
 * A bare activity that only runs the base onCreate, with no layout, views or listeners of its own.
 */
package tech.dalsalor.android.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ShopActivity extends AppCompatActivity {

    private final String className = ShopActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

package app.callbacks;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common superclass of the app's activities. They use only what AppCompatActivity provides.
 */
public class BaseActivity extends AppCompatActivity {
}

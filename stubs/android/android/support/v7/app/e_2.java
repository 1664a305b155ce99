// Stand-in for support 28.0.0 android.support.v7.app.AppCompatActivity under its obfuscated name.
package android.support.v7.app;

public class e_2 extends AppCompatActivity {
}

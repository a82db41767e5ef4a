/*
 * Empty AppCompat base activity that adds no behaviour of its own.
 */
package biz.valnonix.mdplayer.ui.screens;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity
{
}

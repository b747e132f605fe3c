/*
 * Stand-in for the Marmalade engine's LoaderActivity, which cannot be had here. It only keeps the
 * activity being created in m_Activity: no native library, no game loop.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity
{
    public static LoaderActivity m_Activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }
}

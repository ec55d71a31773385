/*
 * Base fragment that gives subclasses a shared rootView field and a setTitle hook.
 */
package ru.melritra.PandectBT.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

public class AbstractFragment extends Fragment
{
    protected View rootView;

    public void setTitle(String title)
    {

    }
}

/*
 * Material side sheet dialog that passes its context, and its theme when one is given, on to
 * SideSheetDialog. It keeps a selected menu index, which is zero unless the three-argument
 * constructor supplies one. onCreate adds nothing beyond the parent's setup.
 */
package it.ies.support.components;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.material.sidesheet.SideSheetDialog;

public class IesSideMenuSheet extends SideSheetDialog {
    private int currentMenu;

    public IesSideMenuSheet(@NonNull Context context) {
        super(context);
        currentMenu = 0;
    }

    public IesSideMenuSheet(@NonNull Context context, int theme){
        super(context,theme);
        currentMenu=0;
    }
    public IesSideMenuSheet(@NonNull Context context, int theme, int selectedMenu){
        super(context,theme);
        this.currentMenu=selectedMenu;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

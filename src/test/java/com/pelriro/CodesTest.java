/*
 * Opens the codes dialog twice, once with a code the backend refuses and once with an empty code.
 * Each time it checks that Tennis Monthly stays unbought with "2,99 €" on its button, and that the
 * "codigos" preferences stay empty.
 */
package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.pelriro.itfebooks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CodesTest {

    @Test
    public void aRefusedOrEmptyCodeUnlocksNothing() throws Exception {
        ActivityMain main = App.start();
        for (String code : new String[] {"gift-2024", ""}) {
            // The dialog is reopened on each pass, so each code goes through a fresh dialog.
            App.tap(main.findViewById(R.id.catalogo_boton_codigos));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(code);
            // The dialog's view is the EditText that takes the code, and the neutral button
            // submits it.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(App.magazine(main, "Tennis Monthly").getPurchased());
            assertEquals("2,99 €", App.text(App.row(main, "Tennis Monthly"), R.id.caja_cat_btn_desc));
            // Nothing is stored for either code; a code is stored only when the backend accepts
            // it.
            assertEquals(0, main.getSharedPreferences("codigos", Context.MODE_PRIVATE).getAll().size());
        }
    }
}

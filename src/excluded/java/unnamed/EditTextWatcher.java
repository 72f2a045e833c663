/*
 * Forwards edit events from a text field to its controller's delegate, before and after each
 * change.
 */
package unnamed;

import android.text.Editable;

public final class EditTextWatcher extends TextWatcherAdapter {

   public final TextFieldController controller;

   public EditTextWatcher(TextFieldController textFieldController) {
      this.controller = textFieldController;
   }

   @Override // android.text.TextWatcher
   public final void afterTextChanged(Editable editable) {
      // The delegate is looked up on every event, so a replaced delegate is picked up.
      this.controller.getDelegate().afterEditTextChanged();
   }

   @Override // android.text.TextWatcher
   public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
      this.controller.getDelegate().beforeEditTextChanged();
   }
}

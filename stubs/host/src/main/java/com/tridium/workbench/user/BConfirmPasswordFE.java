// Stand-in for the host framework (com.tridium.workbench.user): the field editor of a password
// that is typed twice. It loads a password into both fields; saving gives the typed password and
// fails when the two fields differ.
package com.tridium.workbench.user;

import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BConfirmPasswordFE
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConfirmPasswordFE.class);

  public BConfirmPasswordFE() {}

  /** Shows a value (a BPassword) in the editor. */
  public final void loadValue(BObject value, Context cx)
  {
    doLoadValue(value, cx);
  }

  /** The typed password; throws IllegalArgumentException when the confirmation differs. */
  public final BObject saveValue(Context cx)
  {
    return doSaveValue(cx);
  }

  /** What the user types into the password and the confirmation fields. */
  public void setText(String password, String confirm)
  {
    this.password = password;
    this.confirm = confirm;
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    String text = ((BPassword)value).getValue();
    setText(text, text);
  }

  protected BObject doSaveValue(Context cx)
  {
    if (!password.equals(confirm)) throw new IllegalArgumentException("The passwords do not match");
    return BPassword.make(password);
  }

  private String password = "";
  private String confirm = "";
}

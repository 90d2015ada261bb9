/*
 * Defines the eight states of a history channel as a frozen enum with ordinals 0 to 7, defaulting
 * to normal. Several states are sub-steps of a broader phase, so getDisplayTag folds them into
 * four lexicon labels: onboarding, identifying, checking backfill and backfilling. Both make
 * methods look a state up through the enum's range, by ordinal or by tag.
 */
package com.tridium.cloudLink.history;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range("onboarding"),
    @Range("onboardingIdentifying"),
    @Range("identifying"),
    @Range("checkingBackfill"),
    @Range("backfilling"),
    @Range("backfillingIdentifying"),
    @Range("backfillingNeedsCheck"),
    @Range("normal"),
  },
  defaultValue = "normal")
public final class BHistoryChannelState extends BFrozenEnum
{
  // These int constants are the ordinals given to the instances below and the values matched in
  // getDisplayTag's switch, so they must follow the order of the range list in the annotation.
  public static final int ONBOARDING = 0;
  
  public static final int ONBOARDING_IDENTIFYING = 1;
  
  public static final int IDENTIFYING = 2;
  
  public static final int CHECKING_BACKFILL = 3;
  
  public static final int BACKFILLING = 4;
  
  public static final int BACKFILLING_IDENTIFYING = 5;
  
  public static final int BACKFILLING_NEEDS_CHECK = 6;

  public static final int NORMAL = 7;
  
  public static final BHistoryChannelState onboarding = new BHistoryChannelState(ONBOARDING);

  public static final BHistoryChannelState onboardingIdentifying = new BHistoryChannelState(ONBOARDING_IDENTIFYING);
  
  public static final BHistoryChannelState identifying = new BHistoryChannelState(IDENTIFYING);

  public static final BHistoryChannelState checkingBackfill = new BHistoryChannelState(CHECKING_BACKFILL);

  public static final BHistoryChannelState backfilling = new BHistoryChannelState(BACKFILLING);

  public static final BHistoryChannelState backfillingIdentifying = new BHistoryChannelState(BACKFILLING_IDENTIFYING);

  public static final BHistoryChannelState backfillingNeedsCheck = new BHistoryChannelState(BACKFILLING_NEEDS_CHECK);

  public static final BHistoryChannelState normal = new BHistoryChannelState(NORMAL);

  public static BHistoryChannelState make(int ordinal)
  {
    return (BHistoryChannelState) onboarding.getRange().get(ordinal, false);
  }
  
  public static BHistoryChannelState make(String tag)
  {
    return (BHistoryChannelState) onboarding.getRange().get(tag);
  }
  
  private BHistoryChannelState(int ordinal)
  {
    super(ordinal);
  }
  
  public static final BHistoryChannelState DEFAULT = normal;
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryChannelState.class);
  //endregion Type

  public String getDisplayTag(Context cx)
  {
    // The identifying sub-states of onboarding and backfilling, and backfillingNeedsCheck, show
    // their parent phase's label, so a user sees, for example, backfilling for ordinals 4, 5 and
    // 6. NORMAL and any other ordinal share the normal label. The cx argument is not used in the
    // lookup.
    switch(getOrdinal())
    {
      case BHistoryChannelState.ONBOARDING:
      case BHistoryChannelState.ONBOARDING_IDENTIFYING:
        return lex.get("history.state.onboarding");
      case BHistoryChannelState.IDENTIFYING:
        return lex.get("history.state.identifying");
      case BHistoryChannelState.CHECKING_BACKFILL:
        return lex.get("history.state.checkingBackfill");
      case BHistoryChannelState.BACKFILLING:
      case BHistoryChannelState.BACKFILLING_IDENTIFYING:
      case BHistoryChannelState.BACKFILLING_NEEDS_CHECK:
        return lex.get("history.state.backfilling");
      case BHistoryChannelState.NORMAL:
      default:
        return lex.get("history.state.normal");
    }
  }
  
  // The history.state keys are resolved in the lexicon made for this class.
  static final Lexicon lex = Lexicon.make(BHistoryChannelState.class);  
}

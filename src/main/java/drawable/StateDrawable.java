/*
 * Picks a child drawable by view state: StateListState keeps one state set per child, stored at
 * the same index as the child. applyTheme and subclasses' onStateChange use these sets to choose a
 * child.
 */
package drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

abstract class StateDrawable extends DrawableContainerBase {
  private StateListState state;
  private boolean mutated;

  @Override
  public void applyTheme(Resources.Theme t) {
    super.applyTheme(t);

    // Re-evaluates the current state after theming so the selected child reflects themed values.
    onStateChange(getState());
  }

  StateDrawable(StateListState state) {
    if (state != null) {
      setConstantState(state);
    }
  }

  @Override
  protected abstract boolean onStateChange(int[] states);

  @Override
  protected void setConstantState(BaseState state) {
    super.setConstantState(state);
    // Only a StateListState is cached here; other BaseState types leave the field unchanged.
    if (state instanceof StateListState) {
      this.state = (StateListState) state;
    }
  }

  // Builds a state set from the boolean attributes; attributes set to false are negated.
  int[] extractStateSet(AttributeSet attrs) {
    int count = attrs.getAttributeCount();
    int[] states = new int[count];
    int pos = 0;
    for (int i = 0; i < count; i++) {
      final int attrResId = attrs.getAttributeNameResource(i);
      if (attrResId != 0
          && attrResId != android.R.attr.id
          && attrResId != android.R.attr.drawable) {
        // Example: state_pressed=true and state_enabled=false give {pressed, -enabled}; the id and
        // drawable attributes are skipped.
        states[pos++] = attrs.getAttributeBooleanValue(i, false) ? attrResId : -attrResId;
      }
    }
    // Cuts the array down to the pos entries actually filled.
    states = StateSet.trimStateSet(states, pos);
    return states;
  }

  @Override
  public Drawable mutate() {
    // The flag keeps children from being mutated more than once.
    if (!mutated && super.mutate() == this) {
      state.mutateChildren();
      mutated = true;
    }
    return this;
  }

  abstract static class StateListState extends DrawableContainerBase.BaseState {
    int[][] stateSets;

    @Override
    public void setCapacity(int ch, int chs) {
      super.setCapacity(ch, chs);

      int[][] nss = new int[chs][];
      // Keeps the first ch entries so state sets stay aligned with child indices.
      System.arraycopy(stateSets, 0, nss, 0, ch);
      stateSets = nss;
    }

    StateListState(StateListState o, StateDrawable res, Resources r) {
      super(o, res, r);
      if (o != null) {
        // Shares the source array rather than copying it.
        stateSets = o.stateSets;
      } else {
        stateSets = new int[getCapacity()][];
      }
    }

    int indexOfStateSet(int[] stateSet) {
      int[][] stateSets = this.stateSets;
      int N = getChildCount();
      // Returns the first match in child order, so earlier entries win; -1 if none match.
      for (int i = 0; i < N; i++) {
        if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
          return i;
        }
      }
      return -1;
    }

    int addStateSet(int[] stateSet, Drawable drawable) {
      final int pos = addChild(drawable);
      // Stored at the child's index so the two stay parallel.
      stateSets[pos] = stateSet;
      return pos;
    }

    @Override
    abstract void mutateChildren();
  }
}

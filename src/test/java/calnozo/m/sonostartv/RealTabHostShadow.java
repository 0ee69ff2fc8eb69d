package calnozo.m.sonostartv;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's fake TabHost shadow, so the real TabHost builds its indicators. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}

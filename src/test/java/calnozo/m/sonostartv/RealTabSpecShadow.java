package calnozo.m.sonostartv;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's fake TabSpec shadow, so real tab specs are used. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}

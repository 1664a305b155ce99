// Stand-in for PrettyTime 4.0.6 org.ocpsoft.prettytime.PrettyTime under its obfuscated name.
package org.ocpsoft.prettytime;

import java.util.Date;
import java.util.Locale;

public class c_2 extends PrettyTime {

    public c_2(Locale locale) {
        super(locale);
    }

    /** format */
    public String b(Date then) {
        return format(then);
    }
}

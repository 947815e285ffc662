/*
 * Stand-in for the device's print service, which Robolectric lacks: a shadow of PrintManager.print
 * that accepts every job, keeps it in jobs so that a run can read what was printed, and returns a
 * PrintJob that reports itself completed.
 */
package it.gallerel.trypnote;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** The accepted jobs, oldest first: label (the name) and attributes. */
    public static final List<PrintJobInfo> jobs = new ArrayList<>();
    @RealObject private PrintManager real;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        info.setLabel(name);
        info.setAttributes(attributes);
        info.setState(PrintJobInfo.STATE_COMPLETED);
        jobs.add(info);
        return ReflectionHelpers.callConstructor(PrintJob.class,
            ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, real));
    }
}

// Stand-in for no.callalia.javaais.ReportListener (the maker's own AIS library, not available).
package no.callalia.javaais;

import no.callalia.javaais.reports.Report;

/**
 * Receives every report that ReportFactory decodes.
 */
public interface ReportListener {

    void reportReceived(Report msg);
}

/*
 * Carries three vectors of site URLs, source ids and default sources; the constructor replaces the
 * initial empty vectors with the caller's.
 */
package ixnotia.sa.dsearch;

import java.util.Vector;

public class ExcludeInfo {
    public Vector siteURLs = new Vector();
    public Vector sourceIDs = new Vector();
    public Vector defaultSources = new Vector();

    public ExcludeInfo(Vector aSiteURLs, Vector aSourcesIDs, Vector aDefaultSources) {
	siteURLs = aSiteURLs;
	sourceIDs = aSourcesIDs;
	defaultSources = aDefaultSources;
    }
}

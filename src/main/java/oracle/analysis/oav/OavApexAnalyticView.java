/*
 * Collects one analytic view's name with its joins, classifications, measures, cache tuples and
 * hierarchies, and writes them as a JSON-style object through toString(level). Each element
 * renders itself at level+1, and null lists are skipped, except classifications, which is written
 * with a null value. Hierarchies come last and are sorted by name first, so the output does not
 * depend on the order they were added.
 */
package oracle.analysis.oav;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oracle.schema.analysis.util.StringHelper;

public class OavApexAnalyticView {
    private String analyticViewName;
    private List<OavApexJoin> joins;
    private List<OavApexClassification> classifications;
    private List<OavApexMeasure> measures;
    private List<OavApexCacheTuple> caches;
    private List<OavApexHierarchy> hierarchies;

    public List<OavApexCacheTuple> getCaches() {
        return caches;
    }

    public void setCaches(List<OavApexCacheTuple> caches) {
        // An empty cache list is stored as null so toString leaves the caches key out entirely;
        // the argument must not be null, since size() is called on it.
        if (caches.size() == 0) this.caches = null;
        else this.caches = caches;
    }

    public List<OavApexMeasure> getMeasures() {
        return measures;
    }

    public void setMeasures(List<OavApexMeasure> measures) {
        this.measures = measures;
    }

    public List<OavApexHierarchy> getHierarchies() {
        return hierarchies;
    }

    public void setHierarchies(List<OavApexHierarchy> hierarchies) {
        this.hierarchies = hierarchies;
    }

    public String getAnalyticViewName() {
        return analyticViewName;
    }

    public void setAnalyticViewName(String analyticViewName) {
        this.analyticViewName = analyticViewName;
    }

    public List<OavApexJoin> getJoins() {
        return joins;
    }

    public void setJoins(List<OavApexJoin> joins) {
        this.joins = joins;
    }


    public List<OavApexClassification> getClassifications() {
        return classifications;
    }

    public void setClassifications(List<OavApexClassification> classifications) {
        this.classifications = classifications;
    }

    /**
     * The opening brace is written without indent because the caller has already emitted the key
     * on the current line.
     */
    public String toString(int level) {
        int count = 0;
        StringBuilder res = new StringBuilder();
        res.append("{\n");
        res.append(StringHelper.genLine("analyticViewName", analyticViewName,   level));
        if (joins!= null) {
            count = joins.size();
            res.append(StringHelper.genLine("joins", level)+"[");
            for (OavApexJoin join : joins) {
                res.append(join.toString(level+1)+(--count== 0?"":","));
            }
            res.append(" ],\n");
        }
        if (classifications != null) {
            count = classifications.size();
            res.append(StringHelper.genLine("classifications", level)+"[");
            for (OavApexClassification classification : classifications) {
                res.append(classification.toString(level+1)+(--count== 0?"":","));
            }
            res.append(" ],\n");
        } else res.append(StringHelper.genLine("classifications", null,  level));
        if (measures != null) {
            count = measures.size();
            res.append(StringHelper.genLine("measures", level)+"[");
            for (OavApexMeasure measure : measures) {
                res.append(measure.toString(level+1)+(--count== 0?"":","));
            }
            res.append(" ],\n");
        }
        if (caches != null) {
        	count = caches.size();
        	res.append(StringHelper.genLine("caches", level)+"[");
        	for (OavApexCacheTuple cache: caches) {
        		res.append(cache.toString(level+1) + (--count== 0 ? "\n" : ","));
        	}
        	// The closing bracket uses a fixed indent of 2, not one derived from level.
        	res.append(StringHelper.genIndent("],\n", 2));
        }
        // Sorting happens in place on the stored list, so rendering also reorders the hierarchies
        // held by this object; comparing by getHierName needs every name to be non-null.
        if (hierarchies != null) {
        	//sorting
            Collections.sort(hierarchies, Comparator.comparing(OavApexHierarchy::getHierName));

            count = hierarchies.size();
            res.append(StringHelper.genLine("hierarchies", level)+"[");

            for (OavApexHierarchy hierarchy : hierarchies){
                res.append(hierarchy.toString(level+1) + (--count== 0?"":","));
            }
            // No comma follows the hierarchy list, since it is the final member.
            res.append(" ]\n");
        }
        // The closing brace likewise uses a fixed indent of 1.
        res.append(StringHelper.genIndent("}\n",1));
        return res.toString();
    }

}

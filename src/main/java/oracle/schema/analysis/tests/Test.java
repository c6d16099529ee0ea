/*
 * Writes the single message Test through the analysis logger when run.
 */
package oracle.schema.analysis.tests;

import oracle.schema.analysis.log.AnalysisLogger;

public class Test {
    public static void main(String[] args){
        AnalysisLogger.log("Test");
    }
}

/*
 * Writes the feedback selections it is given as a plain-text file in the report work directory, as
 * the first ReportStep that ReportTask runs.
 */
package nl.peldevel.servicetoolapp.report.bundle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import nl.peldevel.servicetoolapp.model.Selection;

public class FeedbackWriter implements ReportStep
{
    private List<Selection> feedbackList;

    FeedbackWriter(List<Selection> feedbackList)
    {
        this.feedbackList = feedbackList;
    }

    @Override
    public void writeTo(File parent) throws IOException
    {
        File logFile = new File(parent, "user_feedback.txt");
        FileWriter writer = new FileWriter(logFile);
        try {
        writer.write(String.format("Report created on: %s\n", DateFormat.getDateTimeInstance().format(new Date())));
        writer.write("-----------------------------------------------\n");
        for(Selection selection : this.feedbackList) {
            // Each selection becomes a dash-prefixed unit line, its value and a blank line: unit
            // Noise with value loud gives "-Noise:", "loud", then an empty line.
            writer.write(String.format("-%s:\n%s\n\n", selection.getUnit(), selection.getValue()));
        }
        } finally {
            writer.close();
        }
    }
}

/*
 * Checks the three DAOs of the app's DataSource under Robolectric: takes and messages are listed
 * newest first by time, a deleted take is hidden from the list but still found by filename, recId
 * and hash are stored separately, createTemplate replaces by templateId, and update calls change
 * the stored rows but not objects already read.
 */
package dratebex.app.database;

import dratebex.app.database.model.Message;
import dratebex.app.database.model.Take;
import dratebex.app.database.model.Template;
import dratebex.app.iTalk24App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {
    private DataSource dataSource;

    @Before
    public void openTheAppsDataSource() {
        // Uses the DataSource that the application itself opens, not a separately built one.
        dataSource = ((iTalk24App) RuntimeEnvironment.getApplication()).getDataSource();
    }

    @Test
    public void takesAreListedNewestFirstAndADeletedTakeIsLeftOut() {
        // Created out of time order, 100, 200, 150, so the expected order 200, 150, 100 shows
        // sorting by time rather than by insertion.
        dataSource.takeDAO.createTake("old.3gp", 100, 1000);
        Take newer = dataSource.takeDAO.createTake("new.3gp", 200, 2000);
        Take middle = dataSource.takeDAO.createTake("middle.3gp", 150, 1500);

        List<Take> takes = dataSource.takeDAO.getAllTakes();
        assertEquals("new.3gp", takes.get(0).getFilename());
        assertEquals("middle.3gp", takes.get(1).getFilename());
        assertEquals("old.3gp", takes.get(2).getFilename());
        assertEquals(2000, takes.get(0).getDuration());
        // The listed row keeps the id that createTake returned.
        assertEquals(newer.get_id(), takes.get(0).get_id());

        dataSource.takeDAO.deleteTake(middle);
        takes = dataSource.takeDAO.getAllTakes();
        assertEquals(2, takes.size());
        assertEquals("old.3gp", takes.get(1).getFilename());
        // Deleting hides the take from the list but leaves the row findable by filename, with its
        // id unchanged.
        assertEquals(middle.get_id(), dataSource.takeDAO.getTakeByFilename("middle.3gp").get_id());
        assertNull(dataSource.takeDAO.getTakeByFilename("none.3gp"));
    }

    @Test
    public void theRecordIdAndTheMessageHashAreWrittenBack() {
        Take take = dataSource.takeDAO.createTake("take.3gp", 100, 1000);
        assertEquals(0, take.getRecId());
        assertFalse(take.isSended());

        // Storing a recId alone leaves the take unsent; only a message hash makes isSended true.
        dataSource.takeDAO.updateRecId(take.get_id(), 42);
        take = dataSource.takeDAO.getTakeByFilename("take.3gp");
        assertEquals(42, take.getRecId());
        assertFalse(take.isSended());

        dataSource.takeDAO.updateMessageHash(take.get_id(), "abc");
        take = dataSource.takeDAO.getTakeByFilename("take.3gp");
        assertEquals("abc", take.getMessageHash());
        assertTrue(take.isSended());
    }

    @Test
    public void createTemplateReplacesTheRowOfTheSameTemplateIdAndTruncateEmptiesThem() {
        dataSource.templateDAO.createTemplate(7, "First");
        dataSource.templateDAO.createTemplate(8, "Other");
        // The second create with templateId 7 replaces the first row instead of adding one, so two
        // templates remain and the returned object carries the new name.
        Template replaced = dataSource.templateDAO.createTemplate(7, "Second");
        assertEquals("Second", replaced.getName());

        List<Template> templates = dataSource.templateDAO.getAllTemplates();
        assertEquals(2, templates.size());
        for (Template template : templates)
            assertEquals(template.getTemplateId() == 7 ? "Second" : "Other", template.getName());

        dataSource.templateDAO.truncateTemplates();
        assertTrue(dataSource.templateDAO.getAllTemplates().isEmpty());
    }

    @Test
    public void messagesAreListedNewestFirstWithTheirDetailsAndDeletedForGood() {
        Message older = dataSource.messageDAO.createMessage("h1", 100, "a.3gp");
        Message newer = dataSource.messageDAO.createMessage("h2", 200, "b.3gp");
        dataSource.messageDAO.updateApp(newer.get_id(), "SMS");
        dataSource.messageDAO.updateNotes(newer.get_id(), "call me");
        dataSource.messageDAO.updateNameEmail(older.get_id(), "Ann", "ann@example.com");
        // The updates went to the database; the Message returned by createMessage still holds its
        // old values.
        assertNull(newer.getApp());

        List<Message> messages = dataSource.messageDAO.getAllMessages();
        assertEquals("h2", messages.get(0).getMessageHash());
        assertEquals("SMS", messages.get(0).getApp());
        assertEquals("call me", messages.get(0).getNotes());
        // Fields that were never set read back as null.
        assertNull(messages.get(0).getName());
        assertEquals("Ann", messages.get(1).getName());
        assertEquals("ann@example.com", messages.get(1).getEmail());
        assertEquals("a.3gp", messages.get(1).getFilename());

        // A deleted message no longer appears in getAllMessages, so only the newer one remains.
        dataSource.messageDAO.deleteMessage(older);
        messages = dataSource.messageDAO.getAllMessages();
        assertEquals(1, messages.size());
        assertEquals(newer.get_id(), messages.get(0).get_id());
    }
}

/*
 * Persists and queries job notifications through Active Objects. save inserts a row from a
 * JobMessageDTO, and findAll pages through all messages by descending ID. getLatestMessage returns
 * unread messages newer than a given time. markReadMessage sets the read flag, so later
 * getLatestMessage calls skip that message.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.model.JobMessage;
import de.landevex.jira.addon.IUM.model.JobMessageDTO;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The job notifications, newest first.
 */
@ExportAsService(JobMessageRepository.class)
@Component
public class JobMessageRepository {

    private static final Logger LOG = LoggerFactory.getLogger(JobMessageRepository.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public JobMessageRepository(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Returns null without writing anything when Active Objects is not ready.
     */
    public JobMessage save(JobMessageDTO jobMessageDTO) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called save for user {}", jobMessageDTO.getUserName());
        }
        // When Active Objects is not ready the method writes nothing and returns null, so callers
        // must check the result.
        if (!UtilRepository.checkAO(ao)) {
            return null;
        }
        // Keys are IUM_JOB_MESSAGE column names; ID is not set and comes from the database.
        Map<String, Object> values = new HashMap<>();
        values.put("USER_NAME", jobMessageDTO.getUserName());
        values.put("MESSAGE_TYPE", jobMessageDTO.getMessageType());
        values.put("MESSAGE", jobMessageDTO.getMessage());
        values.put("PROCESS", jobMessageDTO.getProcess());
        values.put("START_TIME", jobMessageDTO.getStartTime());
        values.put("END_TIME", jobMessageDTO.getEndTime());
        values.put("CREATION_TIME", jobMessageDTO.getCreationTime());
        values.put("MESSAGE_READ", jobMessageDTO.getMessageRead());
        return ao.create(JobMessage.class, values);
    }

    /**
     * idx is the row offset and count the maximum number of rows, newest first.
     */
    public JobMessage[] findAll(int idx, int count) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called findAll from {} count {}", idx, count);
        }
        // The offset applies before the limit: idx 20 and count 10 return the 21st to 30th rows by
        // descending ID.
        return ao.find(JobMessage.class, Query.select().order("ID DESC").offset(idx).limit(count));
    }

    /**
     * Unread messages created after since, newest first.
     */
    public JobMessage[] getLatestMessage(Date since) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called getLatestMessage since {}", since);
        }
        // The comparison is strict, so a message created exactly at since is left out. The result
        // is ordered by creation time, not by ID.
        return ao.find(JobMessage.class, Query.select().where("MESSAGE_READ = ? AND CREATION_TIME > ?", Boolean.FALSE, since)
                .order("CREATION_TIME DESC"));
    }

    public void markReadMessage(long id) {
        // The id is narrowed to int, the entity's key type; for an id with no row, nothing
        // changes.
        JobMessage jobMessage = ao.get(JobMessage.class, (int) id);
        if (jobMessage != null) {
            jobMessage.setMessageRead(Boolean.TRUE);
            jobMessage.save();
        }
    }
}

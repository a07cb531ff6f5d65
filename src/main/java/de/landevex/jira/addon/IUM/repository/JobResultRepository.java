/*
 * Stores job result rows and reads them back in pages through ActiveObjects. save copies a
 * JobResultDTO into a map keyed by column name and inserts one row. Only save checks
 * UtilRepository.checkAO first; the finders query straight away. Every finder sorts by descending
 * ID. Those taking idx and count apply them as offset and limit, and the process filters bind one
 * placeholder per process name. findWithUserRemovedAll also keeps only rows with USER_REMOVED
 * above zero and picks the column's quoting from the database type.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.spi.DatabaseType;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.model.JobResult;
import de.landevex.jira.addon.IUM.model.JobResultDTO;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService(JobResultRepository.class)
@Component
public class JobResultRepository {

    private static final Logger logger = LoggerFactory.getLogger(JobResultRepository.class);

    /**
     * Injected by the host. Every method uses it, and save and findWithUserRemovedAll also read
     * its module metadata.
     */
    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public JobResultRepository(ActiveObjects ao) {
        this.ao = ao;
    }

    public JobResult save(JobResultDTO jobResultDTO) {

        if (logger.isDebugEnabled()) {
            logger.debug("Called save for user {}", jobResultDTO.getUserName());
        }

        // A missing or uninitialized ActiveObjects module makes save return null instead of an
        // entity, so callers must handle null.
        if (!UtilRepository.checkAO(ao)){
            return null;
        }
        // The keys are raw column names, not entity property names. Each must match a JobResult
        // column exactly or the create call fails.
        Map<String, Object> values = new HashMap<>();
        values.put("USER_NAME", jobResultDTO.getUserName());
        values.put("USER_COPIED", jobResultDTO.getUserCopied());
        values.put("USER_REMOVED", jobResultDTO.getUserRemoved());
        values.put("SOURCE_GROUPS", jobResultDTO.getSourceGroups());
        values.put("TARGET_GROUP", jobResultDTO.getTargetGroup());
        values.put("START_TIME", jobResultDTO.getStartTime());
        values.put("END_TIME", jobResultDTO.getEndTime());
        values.put("PROCESS", jobResultDTO.getProcess());
        values.put("ERROR", jobResultDTO.getError());
        // A single insert creates the row and returns it as a JobResult entity.
        JobResult response = ao.create(JobResult.class, values);
        logger.debug("Successfully save for user {}", jobResultDTO.getUserName());
        return response;
    }

    public JobResult[] getByUserName(String userName) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getByUserName for userName {} ", userName);
        }

        // There is no paging here, so every row for the user comes back, highest ID first.
        JobResult[] queryResult = ao.find(JobResult.class, Query.select()
                .where("USER_NAME = ? ", userName).order("ID DESC"));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for userName {} ", userName);
        }
        return queryResult;
    }

    /**
     * idx is the row offset and count the maximum number of rows. For example, idx 20 and count 10 return
     * the user's 21st to 30th newest records.
     */
    public JobResult[] getByUserName(String userName, int idx, int count) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getByUserName for userName {} ", userName);
        }

        // Filter and order match the unpaged overload, so each page is a slice of that same list.
        JobResult[] queryResult = ao.find(JobResult.class, Query.select()
                .where("USER_NAME = ? ", userName).order("ID DESC").offset(idx).limit(count));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for userName {} ", userName);
        }
        return queryResult;
    }


    /**
     * Paging works as above, but over all users. count is a number of rows, not an end position.
     */
    public JobResult[] findAll(int idx, int count) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called findAll from  {} to {}", idx, count);
        }

        // There is no filter, so rows of every user and process are paged together.
        JobResult[] queryResult = ao.find(JobResult.class, Query.select().order("ID DESC").offset(idx).limit(count));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully findAll from  {} to {}", idx, count);
        }
        return queryResult;
    }

    /**
     * Each process name gets its own placeholder, so three names give "?,?,?".
     */
    public JobResult[] findAll(String[] process, int idx, int count) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called findAll from  {} to {}", idx, count);
        }
        // The names themselves never enter the SQL text. For example, {"a","b"} gives "?,?", and
        // the two names are then bound as parameters.
        String placeholderCommaList = Arrays.stream(process).map(p -> "?").collect(Collectors.joining(","));

        // The (Object[]) cast passes the array as varargs, so each element binds to its own
        // placeholder instead of the array counting as one argument.
        JobResult[] queryResult = ao.find(JobResult.class, Query.select().where("PROCESS in ( " + placeholderCommaList + " ) ", (Object[]) process).order("ID DESC").offset(idx).limit(count));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully findAll from  {} to {}", idx, count);
        }
        return queryResult;
    }

    /**
     * Same process filter and paging as findAll, but only rows where USER_REMOVED is greater than
     * zero.
     */
    public JobResult[] findWithUserRemovedAll(String[] process, int idx, int count) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called findWithUserRemovedAll from  {} to {}", idx, count);
        }
        JobResult[] queryResult;
        String placeholderCommaList = Arrays.stream(process).map(p -> "?").collect(Collectors.joining(","));
        // PostgreSQL and Oracle get the column name in double quotes, which keeps it matched
        // exactly as written in uppercase.
        if (ao.moduleMetaData().getDatabaseType() == DatabaseType.POSTGRESQL || ao.moduleMetaData().getDatabaseType() == DatabaseType.ORACLE){
            queryResult = ao.find(JobResult.class, Query.select().where("PROCESS in ( " + placeholderCommaList + " ) AND \"USER_REMOVED\" >0 ", (Object[]) process).order("ID DESC").offset(idx).limit(count));
        }else if (ao.moduleMetaData().getDatabaseType() == DatabaseType.MYSQL){
            // MySQL gets the name unquoted, because MySQL in its default mode reads double quotes
            // as a string literal.
            queryResult = ao.find(JobResult.class, Query.select().where("PROCESS in ( " + placeholderCommaList + " ) AND USER_REMOVED >0 ", (Object[]) process).order("ID DESC").offset(idx).limit(count));
        } else { // all other database types use the quoted column name
            queryResult = ao.find(JobResult.class, Query.select().where("PROCESS in ( " + placeholderCommaList + " ) AND \"USER_REMOVED\" >0 ", (Object[]) process).order("ID DESC").offset(idx).limit(count));

        }
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully findAll from  {} to {}", idx, count);
        }
        return queryResult;
    }


}

/*
 * Keeps one record per user name holding session ids, a request count and access times, stored
 * through ActiveObjects. update acts as an upsert. It finds the user's rows with the latest access
 * first, creates a row if none exist, and otherwise keeps the first row, deletes the rest and
 * refreshes its count and last access time. Only update checks UtilRepository.checkAO. The
 * remaining methods look rows up by session, user or list of users, or delete them by session, by
 * user except one row, or singly.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.model.NavUser;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService(NavUserRepository.class)
@Component
public class NavUserRepository {

    private static final Logger logger = LoggerFactory.getLogger(NavUserRepository.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public NavUserRepository(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * The session ids are written only when a new row is created; an existing row keeps the ones
     * it already had.
     */
    public NavUser update(Long id, String asessionId, String sessionId, Long requestCount, String userName) {
        if (!UtilRepository.checkAO(ao)) {
            return null;
        }

        // The result is sorted by LAST_ACCESS_TIME descending, so index 0 is the most recently
        // accessed row.
        NavUser[] navUsers = getByUserName(userName);

        if (navUsers == null || navUsers.length == 0) {

            Map<String, Object> values = new HashMap<>();
            values.put("REQUEST_COUNT", requestCount);
            values.put("USER_NAME", userName);
            values.put("LAST_ACCESS_TIME", new Date());
            values.put("CREATION_TIME", new Date());
            values.put("ASESSION_ID", asessionId);
            values.put("SESSION_ID", sessionId);
            return ao.create(NavUser.class, values);

        }

        // This removes duplicates. With three rows found, the rows at indexes 1 and 2 are deleted
        // and the newest is updated.
        if (navUsers.length > 1) {
            for (int i = 1; i < navUsers.length; i++) {
                ao.delete(navUsers[i]);
            }
        }

        NavUser navUser = navUsers[0];

        navUser.setRequestCount(requestCount);
        navUser.setLastAccessTime(new Date());
        navUser.setUserName(userName);
        // Setter calls on an ActiveObjects entity are not written to the database until save is
        // called.
        navUser.save();

        return navUser;
    }

    public  NavUser[] getBySession(String asessionId, String sessionId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getAllByUsers for session {} asession {} ", asessionId, sessionId);
        }

        // A row matches only when both ids are equal. Results come latest access first.
        NavUser[] queryResult = ao.find(NavUser.class, Query.select().where("ASESSION_ID = ? AND SESSION_ID = ? ", asessionId, sessionId).order("LAST_ACCESS_TIME DESC"));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for session {} asession {} ", asessionId, sessionId);
        }
        return queryResult;
    }

    public NavUser[] getByUserName(String userName) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getByUserName for userName {} ", userName);
        }

        NavUser[] queryResult = ao.find(NavUser.class, Query.select().where("USER_NAME = ? ", userName).order("LAST_ACCESS_TIME DESC"));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for userName {} ", userName);
        }
        return queryResult;
    }


    public NavUser[] getAllByUsers(String[] userNames) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getAllByUsers for userNames {}", Arrays.stream(userNames).collect(Collectors.joining(",")));
        }

        // One placeholder per name, so each name is bound separately.
        String placeholderCommaList = Arrays.stream(userNames).map(un -> "?").collect(Collectors.joining(","));

        // Without an order clause, the database decides the row order.
        NavUser[] queryResult = ao.find(NavUser.class, Query.select().where("USER_NAME in (" + placeholderCommaList + ")", (Object[]) userNames));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for userNames {}", Arrays.stream(userNames).collect(Collectors.joining(",")));
        }
        return queryResult;
    }


    /**
     * With count 2 and five matching rows, the two rows with the earliest LAST_ACCESS_TIME come
     * back.
     */
    public NavUser[] getOldestUsers(String[] userNames, int count) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getAllByUsers for userNames {}", Arrays.stream(userNames).collect(Collectors.joining(",")));
        }
        String placeholderCommaList = Arrays.stream(userNames).map(un -> "?").collect(Collectors.joining(","));
        // Least recently accessed first, with at most count rows.
        NavUser[] queryResult = ao.find(NavUser.class, Query.select().where("USER_NAME in  ( " + placeholderCommaList + " )", (Object[]) userNames).order("LAST_ACCESS_TIME ASC").limit(count));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for userNames {}", Arrays.stream(userNames).collect(Collectors.joining(",")));
        }
        return queryResult;
    }

    public NavUser[] getAll() {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getAll ");
        }

        // There is no filter or order, so every row is loaded.
        NavUser[] queryResult = ao.find(NavUser.class, Query.select());
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for getAll");
        }
        return queryResult;
    }

    public int deleteBySession(String asessionId, String sessionId) {
        // Returns how many rows were deleted. Rows matching only one of the two ids stay.
        return ao.deleteWithSQL(NavUser.class, "ASESSION_ID = ? AND SESSION_ID = ? ", asessionId, sessionId);
    }

    public int deleteOldestExceptUsers(String userName, NavUser navUser) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called deleteOldestExceptUsers for userName {} except {}", userName, navUser.getID());
        }

        // Deletes every row of the user except the one whose ID matches navUser, whatever their
        // access times. navUser must be non-null because getID is called on it.
        int cnt = ao.deleteWithSQL(NavUser.class, "USER_NAME = ? AND ID != ? ", userName, navUser.getID());
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully deleteOldestExceptUsers  for userName {} except {}", userName, navUser.getID());
        }
        return cnt;
    }

    public void delete(NavUser navUser) {
        ao.delete(navUser);
    }

}

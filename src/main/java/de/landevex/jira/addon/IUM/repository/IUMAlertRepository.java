/*
 * Stores and reads admin alerts through Active Objects. save writes a new row from an IUMAlertDTO
 * and returns the created row as a DTO. getAdminActiveAlerts lists rows flagged both admin and
 * active, and dismissAdminActiveAlert runs that same query and switches each hit to inactive.
 * hasActiveAlert lets a caller check for an active alert of a type before raising another.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.model.IUMAlert;
import de.landevex.jira.addon.IUM.model.IUMAlertDTO;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The admin alerts: saved active, shown while active, deactivated on dismiss.
 */
@ExportAsService(IUMAlertRepository.class)
@Component
public class IUMAlertRepository {

    private static final Logger LOG = LoggerFactory.getLogger(IUMAlertRepository.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public IUMAlertRepository(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Returns the saved alert, or null when Active Objects is not ready.
     */
    public IUMAlertDTO save(IUMAlertDTO iumAlertDTO) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called save for alert type {}", iumAlertDTO.getType());
        }
        // Skips the write when UtilRepository.checkAO reports Active Objects as not ready; callers
        // must handle the null.
        if (!UtilRepository.checkAO(ao)) {
            return null;
        }
        // Keys are IUM_ALERT column names; ID is left out so the database assigns it.
        Map<String, Object> values = new HashMap<>();
        values.put("TYPE", iumAlertDTO.getType());
        values.put("MESSAGE", iumAlertDTO.getMessage());
        values.put("USER_NAME", iumAlertDTO.getUserName());
        values.put("GROUP_NAME", iumAlertDTO.getGroupName());
        values.put("ADMIN", iumAlertDTO.getAdmin());
        values.put("ACTIVE", iumAlertDTO.getActive());
        values.put("CREATION_TIME", iumAlertDTO.getCreationTime());
        return IUMAlertDTO.fromAO(ao.create(IUMAlert.class, values));
    }

    /**
     * Active admin alerts, newest first.
     */
    public IUMAlert[] getAdminActiveAlerts() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called getAdminActiveAlerts");
        }
        // Ordering by ID descending puts the highest ID first.
        return ao.find(IUMAlert.class, Query.select().where("ADMIN = ? AND ACTIVE = ?", Boolean.TRUE, Boolean.TRUE).order("ID DESC"));
    }

    /**
     * Deactivates the active admin alerts and returns them.
     */
    public IUMAlert[] dismissAdminActiveAlert() {
        IUMAlert[] alerts = getAdminActiveAlerts();
        for (IUMAlert alert : alerts) {
            // Each row is saved on its own, one after the other.
            alert.setActive(Boolean.FALSE);
            alert.save();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Successfully dismissed {} alerts", alerts.length);
        }
        // The returned entities already carry ACTIVE false.
        return alerts;
    }

    /**
     * True while an alert of the type is active, so a job raises it only once.
     */
    public boolean hasActiveAlert(AlertType alertType) {
        // Matches active alerts of the type whether or not they are admin alerts; limit(1) fetches
        // at most one row, since only existence matters.
        return ao.find(IUMAlert.class, Query.select().where("TYPE = ? AND ACTIVE = ?", alertType.getValue(), Boolean.TRUE).limit(1)).length > 0;
    }
}

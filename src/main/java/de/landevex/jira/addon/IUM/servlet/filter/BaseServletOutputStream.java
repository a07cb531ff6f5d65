/*
 * Abstract ServletOutputStream subtype that adds no members of its own.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import jakarta.servlet.ServletOutputStream;

public abstract class BaseServletOutputStream extends ServletOutputStream {

}

/*
 * Declares no members, so implementing it adds only this type.
 */
package ch.schiller.services.settings;

public interface IXMLSetting {
}

/*
 * Fixed set of five source kinds, with no fields or behavior.
 */
package pl.edu.elravia.nlpengine;

public enum SourceType {
    URL,FILEID,URLZIP,dSpaceZIP,dSpace
}

/*
 * Common type for HTTP body models whose JSON carries a type property naming either a media type
 * or a subtype class name. On reading, Jackson takes that property, looks it up in the name table
 * below and deserializes into the matching class. With visible set to true, the type value is also
 * passed to the chosen class as an ordinary property instead of being removed. A type value not in
 * the table maps to no class, so with Jackson's default settings deserializing such a body fails.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Body для HTTP-контента
 */

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        visible = true)
@JsonSubTypes({
        // application/json selects HttpContentBodyEventReference and multipart/form-data selects
        // HttpContentBodyMultipart, while every other listed media type goes to
        // HttpContentBodyDefault. The last three entries let the simple class name serve as the
        // type value too. Names are matched as whole strings, so a value such as
        // application/json;charset=UTF-8 matches no entry.
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/EDI-X12"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/EDIFACT"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/atom+xml"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/font-woff"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/gzip"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/javascript"),
        @JsonSubTypes.Type(value = HttpContentBodyEventReference.class, name = "application/json"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/octet-stream"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/ogg"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/pdf"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/postscript"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/soap+xml"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/x-bittorrent"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/x-tex"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/x-www-form-urlencoded"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/xhtml+xml"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/xml-dtd"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/xop+xml"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "application/zip"),
        @JsonSubTypes.Type(value = HttpContentBodyMultipart.class, name = "multipart/form-data"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "text/html"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "text/plain"),
        @JsonSubTypes.Type(value = HttpContentBodyDefault.class, name = "HttpContentBodyDefault"),
        @JsonSubTypes.Type(value = HttpContentBodyEventReference.class, name = "HttpContentBodyEventReference"),
        @JsonSubTypes.Type(value = HttpContentBodyMultipart.class, name = "HttpContentBodyMultipart")})
public interface HttpContentBody {
    // Returns the discriminator text; because many media types map to HttpContentBodyDefault, the
    // class alone cannot tell them apart, and callers need this value to do so.
    String getType();
}

/*
 * Declares the documentation queries offered to AI models as tools, since it extends the marker
 * McpToolService, together with the result types they return. Each result type extends
 * DocReferenced, so it carries documentationPaths, and publishes a JSON_SCHEMA text describing its
 * own fields. Every schema splices DocReferenced.DOC_PATH_PROP_SCHEMA into its properties through
 * formatted. The result types point at each other by name strings: ServiceInfo lists event names,
 * EventInfo lists service, topic and HTTP method names, and TopicListener names a service and an
 * event.
 */
package pro.drarinia.axenapi.web.service.mcp;

import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import pro.drarinia.axenapi.web.model.NodeDTO;

public interface DocToolService extends McpToolService {

    List<String> getServices();

    List<String> getTopics();

    ServiceInfo getServiceInfo(String serviceName);

    EventInfo getEventInfo(String eventName);

    HttpMethodsInfo getServiceHttpMethods(String serviceName, String httpMethod);

    Collection<TopicListener> getTopicListeners(String topic);

    /**
     * Returns the same TopicListener shape as getTopicListeners, keyed by a NodeDTO broker type
     * instead of a topic string.
     */
    Collection<TopicListener> getBrokerTopicListeners(NodeDTO.BrokerTypeEnum brokerType);

    String getJsonSchema(String objectType, String objectName);

    String getDoc(String docPath);

    /**
     * Base of every result type here. Lombok generates a constructor taking documentationPaths and
     * a getter for it, and each subclass passes its first constructor argument to that
     * constructor. As a class nested in an interface it is implicitly public and static.
     */
    @RequiredArgsConstructor
    @Getter
    class DocReferenced {

        /**
         * Matches the field name documentationPaths below, so the schema property and the getter's
         * field share one name.
         */
        public static final String DOC_PATH_PROP_NAME = "documentationPaths";

        /**
         * A single property fragment, not a whole schema: formatted fills %s with
         * DOC_PATH_PROP_NAME, giving a "documentationPaths" array of strings. Each subclass's
         * JSON_SCHEMA inserts it at its own %s, and the comma after that placeholder separates it
         * from the next property.
         */
        public static final String DOC_PATH_PROP_SCHEMA = """
                "%s": {
                    "type": "array",
                    "items": {
                        "type": "string",
                    },
                    "description": "List of paths to documentation files that contain references to this object. Example format: /pathLevel1/pathLevel2/**/doc.md. Use this path to retrieve documentation content by calling the getDocContent resource as docs://{this_path}"
                }
                """.formatted(DOC_PATH_PROP_NAME);

        private final Collection<String> documentationPaths;
    }

    @Getter
    class ServiceInfo extends DocReferenced {

        /**
         * Requires name, httpApiUsed and listenBrokers, while description and events are optional;
         * the %s after description receives DOC_PATH_PROP_SCHEMA, and the property names match the
         * fields below.
         */
        public static final String JSON_SCHEMA = """
                {
                    "$schema": "http://json-schema.org/draft-07/schema#",
                    "type": "object",
                    "description": "Provide a description of which service listens to which topic, how it does so, and what event object is used for this purpose."
                    "required": ["name", "httpApiUsed", "listenBrokers"],
                    "properties": {
                      "name": {
                        "type": "string",
                        "description": "Service name"
                      },
                      "description": {
                        "type": "string",
                        "description": "Description of this service"
                      },
                %s,      "httpApiUsed": {
                        "type": "boolean",
                        "description": "Determines whether this service has HTTP API methods."
                      },
                      "listenBrokers": {
                        "type": "boolean",
                        "description": "Determines whether this service work with any broker message provider (e.g. kafka, jms...)."
                      },
                      "events": {
                        "type": "array",
                        "items": {
                            "type": "string",
                        }
                        "description": "List of objects which used for interaction between service and message broker or http. Detail information about object`s json schema available in getEventJsonSchema resource."
                      }
                    }
                }""".formatted(DocReferenced.DOC_PATH_PROP_SCHEMA);

        private final String name;

        private final String description;

        /**
         * Primitive booleans always have a value, in line with httpApiUsed and listenBrokers being
         * required in the schema.
         */
        private final boolean httpApiUsed;

        private final boolean listenBrokers;

        private final Collection<String> events;

        public ServiceInfo(Collection<String> documentationPaths, String name, String description, boolean httpApiUsed, boolean listenBrokers, Collection<String> events) {
            super(documentationPaths);
            this.name = name;
            this.description = description;
            this.httpApiUsed = httpApiUsed;
            this.listenBrokers = listenBrokers;
            this.events = events;
        }
    }

    @Getter
    class TopicListener extends DocReferenced {

        /**
         * Requires all five fields. listenType allows the lowercase names of ListenType, and
         * brokerType lists four broker values; the %s after topic brings in documentationPaths.
         */
        public static final String JSON_SCHEMA = """
                {
                    "$schema": "http://json-schema.org/draft-07/schema#",
                    "type": "object",
                    "description": "Provide a description of which service listens to which topic, how it does so, and what event object is used for this purpose."
                    "examples": "{"topic": "group", "service": "payment", "listenType": "consume", "eventName": "PayDto"}"
                    "required": ["topic", "service", "listenType", "brokerType", "eventName"],
                    "properties": {
                      "topic": {
                        "type": "string",
                        "description": "Message broker topic"
                      },
                %s,      "service": {
                        "type": "string",
                        "description": "Service name, who listening topic"
                      },
                      "listenType": {
                        "type": "string",
                        "enum": ["consume", "produce", "all"],
                        "description": "Information about how this service working with this topic. consume - just requesting message from broker, produce - just sending message to broker. all - requesting and sending."
                      },
                      "brokerType": {
                        "type": "string",
                        "enum": ["KAFKA", "JMS", "RABBITMQ", "UNDEFINED"],
                        "description": "Type of broker message, where available current topic. The value "undefined" means that an unknown type of message broker is being used."
                      },
                      "eventName": {
                        "type": "string",
                        "description": "Object component which used for interaction between service and message broker. Detail information about object`s json schema available in getEventJsonSchema resource."
                      }
                    }
                }""".formatted(DocReferenced.DOC_PATH_PROP_SCHEMA);

        private final String topic;

        private final String service;

        private final TopicListener.ListenType listenType;

        private final NodeDTO.BrokerTypeEnum brokerType;

        private final String eventName;

        /**
         * Lowercase constant names make name() produce exactly "consume", "produce" and "all", the
         * values the schema enumerates. Per the schema, consume only reads from the broker,
         * produce only sends, and all does both.
         */
        public enum ListenType {
            consume, produce, all
        }

        /**
         * Like ServiceInfo, it forwards documentationPaths to the base constructor and sets its
         * own final fields.
         */
        public TopicListener(Collection<String> documentationPaths, String topic, String service, ListenType listenType, NodeDTO.BrokerTypeEnum brokerType, String eventName) {
            super(documentationPaths);
            this.topic = topic;
            this.service = service;
            this.listenType = listenType;
            this.brokerType = brokerType;
            this.eventName = eventName;
        }
    }

    @Getter
    class EventInfo extends DocReferenced {

        /**
         * Only name is required. services, topics and httpMethods are name lists that the schema
         * sends on to getServiceInfo, getTopicListeners and getServiceHttpMethods respectively.
         */
        public static final String JSON_SCHEMA = """
                {
                    "$schema": "http://json-schema.org/draft-07/schema#",
                    "type": "object",
                    "description": "Provides information about the object (event) and the components (such as services, topics, etc.) in which it is used."
                    "required": ["name"],
                    "properties": {
                      "name": {
                        "type": "string",
                        "description": "Event name"
                      },
                %s,      "services": {
                         "type": "array",
                         "items": {
                             "type": "string",
                         },
                         "description": "List of services in which this event used. Detailed information about services can be obtained by calling the `getServiceInfo` function."
                      },
                      "topics": {
                         "type": "array",
                         "items": {
                             "type": "string",
                         },
                         "description": "List of topics in which this event used. Detailed information about topics can be obtained by calling the `getTopicListeners` function."
                      },
                      "httpMethods": {
                         "type": "array",
                         "items": {
                             "type": "string",
                         },
                         "description": "List of HTTP methods in which this event used. Detailed information about HTTP methods can be obtained by calling the `getServiceHttpMethods` function."
                      }
                    }
                }""".formatted(DocReferenced.DOC_PATH_PROP_SCHEMA);

        private final String name;

        private final Collection<String> services;

        private final Collection<String> topics;

        private final Collection<String> httpMethods;

        /**
         * Forwards documentationPaths to DocReferenced, then stores the event name and its three
         * name collections.
         */
        public EventInfo(Collection<String> documentationPaths, String name, Collection<String> services, Collection<String> topics, Collection<String> httpMethods) {
            super(documentationPaths);
            this.name = name;
            this.services = services;
            this.topics = topics;
            this.httpMethods = httpMethods;
        }
    }

    @Getter
    class HttpMethodsInfo extends DocReferenced {

        /**
         * Has one own property, paths; documentationPaths follows it through the %s slot, and no
         * property is marked required.
         */
        public static final String JSON_SCHEMA = """
                {
                    "$schema": "http://json-schema.org/draft-07/schema#",
                    "type": "object",
                    "description": "Provides information about the HTTP methods, used in service."
                    "properties": {
                      "paths": {
                        "type": "string",
                        "description": "Openapi paths"
                      },
                %s,    }
                }""".formatted(DocReferenced.DOC_PATH_PROP_SCHEMA);

        /**
         * One string holding the OpenAPI paths, typed as a string in the schema rather than as a
         * list.
         */
        private final String paths;

        public HttpMethodsInfo(Collection<String> documentationPaths, String paths) {
            super(documentationPaths);
            this.paths = paths;
        }
    }
}

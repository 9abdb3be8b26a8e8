/*
 * Pairs a message template string with its argument array, which is stored as passed. The static
 * getters read the private fields.
 */
package com.apptimize;

class MessageTemplate {
    private String template;
    private Object[] args;

    public MessageTemplate(String template, Object[] args) {
        this.template = template;
        this.args = args;
    }

    static String getTemplate(MessageTemplate message) {
        return message.template;
    }

    static Object[] getArgs(MessageTemplate message) {
        return message.args;
    }
}

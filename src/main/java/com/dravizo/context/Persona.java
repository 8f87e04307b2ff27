/*
 * Persona is built only from a DemographicsResult. It shares that builder's unmodifiable lists by
 * reference rather than copying them again.
 */
package com.dravizo.context;

import com.fenbetia.obfuscation.NotObfuscated;

import java.util.List;

/**
 * The consumer persona.
 */
@NotObfuscated
public class Persona {

    public final List age;
    public final List income;
    public final List education;
    public final List gender;
    public final List ethnicity;
    public final List behaviors;

    Persona(final DemographicsResult demographics) {
        age = demographics.age;
        income = demographics.income;
        education = demographics.education;
        gender = demographics.gender;
        ethnicity = demographics.ethnicity;
        behaviors = demographics.behaviors;
        source = demographics.source;
        userId = demographics.userId;
    }

    /**
     * Neither field is final, both are package-private, and neither appears in toString.
     */
    PersonaSource source;
    String userId;

    @Override
    public String toString() {
        return "age:" + age +
            " income:" + income +
            " education:" + education +
            " gender:" + gender +
            " ethnicity:" + ethnicity +
            " behaviors:" + behaviors;
    }
}

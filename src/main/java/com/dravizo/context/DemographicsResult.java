/*
 * Mutable builder for a Persona that collects demographic lists, a source and a user id. Each list
 * setter copies its argument into an unmodifiable list, so later changes to the caller's
 * collection do not reach the result. build hands those same list references to Persona.
 */
package com.dravizo.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

final class DemographicsResult {

    /**
     * Every list starts empty, so a fresh instance reports isEmpty and Persona never receives a
     * null list. Passing null to a setter throws NullPointerException from the ArrayList copy.
     */
    List age = Collections.emptyList();
    List income = Collections.emptyList();
    List education = Collections.emptyList();
    List gender = Collections.emptyList();
    List ethnicity = Collections.emptyList();
    List behaviors = Collections.emptyList();
    PersonaSource source = PersonaSource.UNKNOWN;
    String userId;

    DemographicsResult() {}

    DemographicsResult setSource(final PersonaSource source) {
        this.source = source;
        return this;
    }

    DemographicsResult setUserId(final String userId) {
        this.userId = userId;
        return this;
    }

    DemographicsResult setAge(final Collection age) {
        this.age = Collections.unmodifiableList(new ArrayList(age));
        return this;
    }

    DemographicsResult setIncome(final Collection income) {
        this.income = Collections.unmodifiableList(new ArrayList(income));
        return this;
    }

    DemographicsResult setEducation(final Collection education) {
        this.education = Collections.unmodifiableList(new ArrayList(education));
        return this;
    }

    DemographicsResult setGender(final Collection gender) {
        this.gender = Collections.unmodifiableList(new ArrayList(gender));
        return this;
    }

    DemographicsResult setEthnicity(final Collection ethnicity) {
        this.ethnicity = Collections.unmodifiableList(new ArrayList(ethnicity));
        return this;
    }

    DemographicsResult setBehaviors(final Collection behaviors) {
        this.behaviors = Collections.unmodifiableList(new ArrayList(behaviors));
        return this;
    }

    Persona build() {
        return new Persona(this);
    }

    /**
     * Only the six lists are checked; source and userId do not affect the result.
     */
    boolean isEmpty() {
        return age.isEmpty() && income.isEmpty() && education.isEmpty() && gender.isEmpty()
                && ethnicity.isEmpty() && behaviors.isEmpty();
    }
}

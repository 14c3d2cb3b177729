package com.dalledor.apps.apisdk.ResponseObjects

/** The same attribute JSON as the domain SDK's (attribute_name, value, type, last_modified_date). */
typealias DynamicAttribute = com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute

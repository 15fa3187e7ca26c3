package com.ixmevo.eyesup.customviews.social

// One kind of mention under the names its callers use: a user offered and inserted as @mention.
// The editor's suggestion list and spans treat every suggestion as a Person.
typealias Mention = Person
typealias MentionUser = Person
typealias UserMention = Person

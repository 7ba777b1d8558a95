package formats

typealias ParseOptions = app.io.ParseOptions

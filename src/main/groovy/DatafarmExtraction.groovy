// Copies rows from the data farm database into the repository database. The loadDataFarmData job
// names setup first and dataFarming second, because setup registers the two data sources and the
// source and destination endpoint strings under names that dataFarming's routes use. Each source
// query tags its rows with a one-letter id. One shared binder closure reads that id and turns each
// row into a map whose keys are the named parameters of the matching insert.
return jobs{
    job("loadDataFarmData") {
        // Setup is listed before dataFarming because the routes resolve service names such as
        // patronSource and dataFarm that only setup registers.
        runJobs("setup", "dataFarming")
    }

    job("setup"){

        loadProperties("datafarm", "metridoc")

        // Instantiating the driver class makes a missing driver fail here with a
        // ClassNotFoundException, before any route runs.
        Class.forName(dataFarm.driverClass).newInstance()
        // The service name dataFarm must match the ?dataSource=dataFarm suffix of every source
        // query, just as repository must match the destinations.
        services.put("dataFarm", dataSource(
                user: dataFarm.user,
                password: dataFarm.password,
                driverClass: dataFarm.driverClass,
                jdbcUrl: dataFarm.jdbcUrl))

        services.put("repository", dataSource(
                user: repository.user,
                password: repository.password,
                driverClass: repository.driverClass,
                jdbcUrl: repository.jdbcUrl))

        // each source query tags its rows with an id so the data binder knows how to map them
        def rankSource = "sqlplus:select 'r' as id, rank, rank_name from ered_rank?dataSource=dataFarm"
        def rankDestination = "sqlplus:insert into rank_test(rank, rank_name) values(#rank, #rank_name)?dataSource=repository"
        services.put("rankSource", rankSource)
        services.put("rankDestination", rankDestination)

        def patronSource = "sqlplus:select 'p' as id, pennkey, org_code, rank from ered_person where pennkey_active_code = 'A' and pennkey != '-' and org_code is not null and rank is not null?dataSource=dataFarm"
        def patronDestination = "sqlplus:insert into patron(id, org, rank) values(#id, #org, #rank)?dataSource=repository"
        services.put("patronSource", patronSource)
        services.put("patronDestination", patronDestination)

        // Only resources modified within the two days before the database's current date are read,
        // ordered by resid.
        def journalSource = "sqlplus:select 'j' as id, resid, title, datecreated, datemodified from resources where datemodified > current_date-2 order by resid?dataSource=dataFarm"
        def journalDestination = "sqlplus:insert into journal_catalog(journal_catalog_id, title, created, modified) values(#resid, #title, #created, #modified)?dataSource=repository"
        services.put("journalSource", journalSource)
        services.put("journalDestination", journalDestination)

        // Only sessions whose timestamp falls after the database's current date minus one are
        // read.
        def resourceSource = "sqlplus:select 's' as id, resid, sessionid, timestamp, domain from ursmap_archive_2011 where timestamp > current_date-1?dataSource=dataFarm"
        // The #sat parameter is filled from the timestamp column, because the binder stores that
        // value under the key sat.
        def resourceDestination = "sqlplus:insert into ezproxy_resource_session(res_id, proxy_session_id, session_access_time, domain) values(#resid, #sessionid, #sat, #domain)?dataSource=repository"
        services.put("resourceSource", resourceSource)
        services.put("resourceDestination", resourceDestination)
    }

    job("dataFarming") {
        log.info("dataFarming...")

        // turns the result rows into maps keyed by the parameter names of the matching insert
        def dataBinder = {
                def rows = it.in.body
                def dataSet = []
                def record = [:]

                while(rows.next()) {
                    // For example, a 'p' row with pennkey, org_code and rank becomes [id, org,
                    // rank], which matches #id, #org and #rank in patronDestination.
                    switch (rows.getString("id")) {
                        case "r":
                            // Every value, including the dates and timestamps, is read with
                            // getString, so the maps hold strings only.
                            record = [
                                    rank: rows.getString("rank"),
                                    rank_name: rows.getString("rank_name")
                            ]
                            break
                        case "p":
                            record = [
                                    id: rows.getString("pennkey"),
                                    org: rows.getString("org_code"),
                                    rank: rows.getString("rank")
                            ]
                            break
                        case "j":
                            record = [
                                    resid: rows.getString("resid"),
                                    title: rows.getString("title"),
                                    created: rows.getString("datecreated"),
                                    modified: rows.getString("datemodified")
                            ]
                            break
                        case "s":
                            record = [
                                    resid: rows.getString("resid"),
                                    sessionid: rows.getString("sessionid"),
                                    sat: rows.getString("timestamp"),
                                    domain: rows.getString("domain")
                            ]
                            break
                    }
                    // Each row adds exactly one map. A row whose id matches no case adds the
                    // previous row's map again, or an empty map if it is the first row.
                    dataSet.add(record)
                }
                it.out.body = dataSet
                it.out.headers = it.in.headers
        }

        // Three routes run separately, each passing its source's result rows through the same
        // binder into its own insert.
        runRoute {
            from(patronSource).process(dataBinder).to(patronDestination)

            from(journalSource).process(dataBinder).to(journalDestination)

            from(resourceSource).process(dataBinder).to(resourceDestination)
        }

    }

}
